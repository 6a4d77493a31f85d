/*
 * Name entry box of up to 20 characters, titled with the midlet's score; its No and Send commands
 * go to the midlet's commandAction.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class HighScoreNameBox extends TextBox{

    HighScoreNameBox(RunMidlet midlet) {
        super("You Scored : "+ midlet.score+" Type Your Name To Send High Score","",20,TextField.ANY);
        addCommand(RunMidlet.getNoCommand(midlet));
        addCommand(RunMidlet.getSendCommand(midlet));
        setCommandListener(midlet);
    }

}
