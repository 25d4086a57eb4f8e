/*
 * Builds the main screen, then waits through MainActivityTest.waitFor until the newest-version
 * text is non-empty. It then prints the title and one line for each TextView, found by walking the
 * view tree depth first.
 */
package se.telsalio.xbmcupdater;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app as the launcher does and prints its main screen:
// mvn -q test -Dtest=Start -Dxbmc.mirrors.url=http://127.0.0.1:PORT/
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView newest = (TextView) activity.findViewById(R.id.newestXBMCVersionTxt);
		// Any text ends the wait, including the not-available message. After about 10 s the screen
		// is printed anyway.
		MainActivityTest.waitFor(() -> newest.getText().length() > 0);
		System.out.println(activity.getTitle());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view)
	{
		// Buttons are TextViews, so their labels print here too.
		if (view instanceof TextView)
		{
			TextView textView = (TextView) view;
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + textView.getText());
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i));
			}
		}
	}
}
