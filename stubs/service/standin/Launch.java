/*
 * The start command of the README, not a test: it starts the group service stand-in with the sample
 * data, points the app at it and opens the launcher StartupActivity under Robolectric, the app's host
 * here. It prints the texts of every screen the launcher leads to and saves a picture of the last
 * one as target/screen.png; crash mails that the app sends meanwhile reach the SMTP stand-in and are
 * listed at the end. With -Dphone=... -Dpassword=... it logs in first, so the launcher
 * leads to the dashboard and the groups.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.mitarix.mitarix.AppTest;
import com.mitarix.mitarix.StartupActivity;

import java.io.FileOutputStream;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTest {

	@Test
	public void run() throws Exception {
		GreenMail mail = service.startMail();
		if (System.getProperty("phone") != null) {
			loginAs(System.getProperty("phone"), System.getProperty("password"));
		}
		Activity screen = start(StartupActivity.class, new Intent(Intent.ACTION_MAIN));
		for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null;) {
			screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			// let the screen's requests to the service finish
			for (int i = 0; i < 50; i++) {
				idleFor(20);
				Thread.sleep(20);
			}
			System.out.println("== " + screen.getClass().getSimpleName() + "\n" + texts(screen.getWindow().getDecorView()));
		}
		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
		for (MimeMessage crash : mail.getReceivedMessages()) {
			System.out.println("crash mail: " + crash.getSubject());
		}
	}
}
