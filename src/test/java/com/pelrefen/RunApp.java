/*
 * WelcomeActivity is started first, and the intent it starts is replayed to open the screen it
 * names. That screen's view tree is printed, then drawn into a bitmap of its own size and saved.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrefen.standin.PhoneProvider;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app from its launcher against the stand-ins, prints the texts of the
 * screen it reaches and writes target/screen-<user>.png. Run with -Dtest=RunApp -Drun.user=new or
 * -Drun.user=stored (an account on the server and in setting.dat, a few contacts and calls).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTest {

	@Test
	public void run() throws Exception {
		String user = System.getProperty("run.user", "new");
		if (user.equals("stored")) {
			storeAccount();
			// The four calls are dated 1 hour, 2 hours, 1 day and 2 days before now.
			long now = System.currentTimeMillis();
			PhoneProvider.addContact(app, "张三", "13900001111", "010-62345678");
			PhoneProvider.addContact(app, "李四", "13600002222");
			PhoneProvider.addCall(app, "13900001111", "张三", 2, now - 3600000, 65);
			PhoneProvider.addCall(app, "13900001111", "张三", 1, now - 7200000, 12);
			PhoneProvider.addCall(app, "13600002222", "李四", 3, now - 86400000, 0);
			PhoneProvider.addCall(app, "075512345678", null, 1, now - 172800000, 30);
			freshProcess();
		}
		start(WelcomeActivity.class);
		Intent intent = startedIntent();
		// Robolectric does not run a started intent, so the named class is loaded by reflection
		// and started with that same intent, keeping its extras.
		Activity screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		System.out.println("== " + screen.getClass().getSimpleName() + " (server " + server.url() + ")");
		View root = screen.getWindow().getDecorView();
		print(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		// The bitmap takes the decor view's laid-out size, and createBitmap throws if either is
		// zero. Native graphics mode is what makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/screen-" + user + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== wrote " + file);
	}

	/**
	 * Depth-first walk that skips a view that is not VISIBLE together with its whole subtree. It
	 * prints every non-empty TextView text, including buttons and edit fields, since they are
	 * TextView subclasses.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
