package main;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Test launcher: starts the agent in a JVM of its own with the given lock port, prints the title
 * and the message of each message box it closes, and clicks the menu item named on stdin.
 */
public class AgentLauncher {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        MainForm.lockPort = Integer.parseInt(args[0]);
        MainForm.main(args);
        Thread boxes = new Thread() {
            public void run() {
                while (true) {
                    try {
                        String message = Agent.answer(null, 0);
                        if (message != null) {
                            System.out.println("message:" + message);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        boxes.setDaemon(true);
        boxes.start();
        while (MainForm.jf == null) {
            Thread.sleep(100);
        }
        System.out.println("title:" + MainForm.jf.getTitle());
        String item = new BufferedReader(new InputStreamReader(System.in, "UTF-8")).readLine();
        Agent.click(MainForm.jf.getJMenuBar(), item);
        Thread.sleep(60000);
    }
}
