/*
 * The start: runs the app in Robolectric's sandbox, MainActivity opened on the optional link given
 * as its argument (the Play Store's referrer from -Dxt.referrer), then reads one command a line
 * from standard input and prints what came back (see README). Not a test: surefire leaves it out.
 */
package money.xof.exchange;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("xt.lien", args[0]);
        Result resultat = JUnitCore.runClasses(Demarrage.class);
        for (Failure echec : resultat.getFailures()) System.err.println(echec.getTrace());
        System.exit(resultat.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void demarrer() throws Exception {
        Hote hote = new Hote(System.getProperty("xt.lien"), System.getProperty("xt.referrer", ""));
        System.out.print(hote.executer(""));
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String ligne;
        while ((ligne = entree.readLine()) != null) {
            if (ligne.isBlank()) continue;
            System.out.print(hote.executer(ligne));
            System.out.flush();
        }
    }
}
