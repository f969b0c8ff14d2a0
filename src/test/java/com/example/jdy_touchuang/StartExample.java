package com.example.jdy_touchuang;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays Android and one stand-in module is in range. Android's part is
 * done by Screen (the service's binder for bindService); the app starts itself. Prints what the
 * screen shows and writes it to target/jdy_Activity3.png. Run: mvn test -Dtest=StartExample
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample extends Screen {

	@Test
	public void start() throws Exception {
		new Module("00:11:22:33:44:55", "seat", true);
		launch();
		System.out.println("title:      " + activity.getTitle());
		System.out.println("device:     " + text(R.id.device_address));
		System.out.println("state:      " + text(R.id.connection_state));
		System.out.println("tabs:       " + tabs());
		System.out.println("received:   " + text(R.id.data_value));
		System.out.println("sent:       " + text(R.id.tx));
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/jdy_Activity3.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:     target/jdy_Activity3.png");
	}
}
