/*
 * Launches the program by constructing the window, which makes itself visible.
 */
package cylara;

public class Main {
    public static void main(String[] args) {
        new MainFrame();
    }
}
