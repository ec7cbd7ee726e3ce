/*
 * Checks the activity shell: the setting screen at start, each tab putting its own fragment in
 * main_content, a recreated activity keeping its tab and still switching, and screen names and
 * activity start/stop reaching the analytics objects. The looper is idled after each click because
 * fragment transactions are posted.
 */
package jp.gr.java_conf.se_3.jointpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsSettingAndEachTabShowsItsScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment setting = activity.getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG_STR_FRAGMENT);
		assertNotNull(setting);
		ListView list = (ListView) activity.findViewById(R.id.setting_list_view);
		// The setting screen's list has eight rows.
		assertEquals(8, list.getAdapter().getCount());

		int[] buttons = { R.id.tab_button_edit, R.id.tab_button_view, R.id.tab_button_save, R.id.tab_button_share, R.id.tab_button_setting };
		String[] tags = { FragmentEdit.TAG_STR_FRAGMENT, FragmentView.TAG_STR_FRAGMENT, FragmentSave.TAG_STR_FRAGMENT, FragmentShare.TAG_STR_FRAGMENT, FragmentSetting.TAG_STR_FRAGMENT };
		// For each tab, the content fragment must carry that tab's tag and be resumed, and the
		// tab's button must be selected.
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
			assertEquals(tags[i], f.getTag());
			assertTrue(f.isResumed());
			assertTrue(activity.findViewById(buttons[i]).isSelected());
		}
	}

	@Test
	public void aRecreatedActivityKeepsItsTabAndStillSwitches() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.tab_button_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the restored Save screen is still shown. The View tab still switches
		// only because onCreate sets the selection callback outside the first-creation branch.
		controller.recreate();
		MainActivity activity = controller.get();
		assertEquals(FragmentSave.TAG_STR_FRAGMENT, activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getTag());
		assertTrue(activity.findViewById(R.id.tab_button_save).isSelected());
		activity.findViewById(R.id.tab_button_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FragmentView.TAG_STR_FRAGMENT, activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getTag());
	}

	@Test
	public void screenNamesAndActivityStartAndStopGoToTheTracker() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Global global = (Global) activity.getApplication();
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		assertTrue(analytics.mStartedActivities.contains(activity));
		activity.findViewById(R.id.tab_button_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Screen names arrive in order: the menu, the setting screen it opened at start, then the
		// Share tab.
		assertEquals(Arrays.asList("FragmentMenu", "FragmentSetting", "FragmentShare"), global.mGATracker.mSentScreenNames);
		controller.pause().stop();
		assertFalse(analytics.mStartedActivities.contains(activity));
	}
}
