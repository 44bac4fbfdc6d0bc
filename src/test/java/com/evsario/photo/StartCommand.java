package com.evsario.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.adapters.ListItem;
import com.evsario.photo.activity.ListOfSomethingActivity;
import com.evsario.photo.activity.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): puts the folder named by -Dpictures into
 * the emulated storage, starts the program at MainActivity, follows it to the screen it opens, lets
 * the program's own scan run, writes a PNG screenshot (-Dscreenshot) and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand
{
	@Test
	public void start() throws Exception
	{
		TestApp.newProcess();
		// native graphics looks up its NIO classes on first use: done here, on the test's thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		File pictures = new File(System.getProperty("pictures", "pictures"));
		copy(pictures, TestApp.storage());

		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity screen = TestApp.follow(main);
		TestApp.runServices();
		TestApp.settle();

		View root = screen.getWindow().getDecorView();
		// one more layout pass with the loaded items, as the next frame would do
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		TestApp.settle();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/start.png")).getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("screen: " + screen.getClass().getName() + ", screenshot: " + png);
		printTexts(root);
		if (screen instanceof ListOfSomethingActivity && ((ListOfSomethingActivity) screen).somethingList != null)
			for (Object o : ((ListOfSomethingActivity) screen).somethingList.items)
				System.out.println("item: " + ((ListItem) o).title + " (" + ((ListItem) o).imageCount + ")");
	}

	private static void printTexts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static void copy(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			to.mkdirs();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()));
		}
		else
			Files.copy(from.toPath(), to.toPath());
	}
}
