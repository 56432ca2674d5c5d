package application;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * Starts the game. The argument "test" prints the move list after each move button.
 */
public class Main extends Application {

	@Override
	public void start(Stage stage) {
		MainPane m = new MainPane(stage);
		// The flag is set only after MainPane is built, so it is still false during construction.
		// It needs "test" as a whole argument.
		m.G.testsw = getParameters().getRaw().contains("test");
	}

	public static void main(String[] args) {
		launch(args);
	}
}
