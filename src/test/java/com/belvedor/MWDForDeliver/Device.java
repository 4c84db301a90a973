package com.belvedor.MWDForDeliver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the user and the activity manager: starts the app from its launcher, creates the screens
 * the app starts, drops finished ones and resumes the one below, and waits for background replies.
 */
public class Device {
	public final TestEasyEatApplication app = (TestEasyEatApplication) RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	public static Device start() {
		Device device = new Device();
		device.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(device.app, StartApp.class));
		return device;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		settle();
		assertTrue("on " + top().getClass().getSimpleName() + ", not " + type.getSimpleName(),
				type.isInstance(top()));
		return (T) top();
	}

	private void open(Intent intent) {
		if (!stack.isEmpty() && !top().isFinishing()) {
			stack.get(stack.size() - 1).pause();
		}
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getClass().getName().equals(intent.getComponent().getClassName()) && !c.get().isFinishing()) {
				stack.remove(c);
				stack.add(c);
				c.newIntent(intent).resume();
				return;
			}
		}
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			stack.add(Robolectric.buildActivity(type, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what is posted, opens started screens and closes finished ones. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		boolean changed = true;
		while (changed) {
			changed = false;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null
						&& next.getComponent().getPackageName().equals(app.getPackageName())) {
					open(next);
					changed = true;
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i).pause().stop().destroy();
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).resume();
					}
					changed = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets background work and the main thread run until the condition holds. */
	public void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				settle();
				if (condition.call()) {
					return;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public void click(int id) {
		assertTrue(top().findViewById(id).performClick());
		settle();
	}

	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	public View view(int id) {
		return top().findViewById(id);
	}

	/** Picks the city on the list at that position, as the login screen's city line offers. */
	public void chooseCity(final int position) {
		click(R.id.register_name_et);
		final ListView list = (ListView) top(SelCity.class).findViewById(R.id.city_listview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > position;
			}
		});
		shadowOf(list).performItemClick(position);
		settle();
	}

	/** From the login screen: the first city, the name and password typed, then the home screen. */
	public MainActivity login(String name, String password) {
		chooseCity(0);
		type(R.id.login_account_et, name);
		type(R.id.login_password_et, password);
		click(R.id.login_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return top() instanceof MainActivity;
			}
		});
		return (MainActivity) top();
	}
}
