/*
 * Replaces LocalActivityManager under Robolectric. Each child id maps to one ActivityController.
 * The first startActivity for an id builds the child and carries it to resumed; later calls only
 * make it current. The parent's lifecycle dispatches do nothing, so children move only through
 * startActivity, destroyActivity and dispatchDestroy. getCurrentActivity follows whichever id was
 * started last.
 */
package com.jalbeza.mprms.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host part: the real LocalActivityManager fails inside ActivityThread on SDK 35, so each child
 * activity is built with Robolectric, given its parent, and driven through its life here.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	@RealObject LocalActivityManager real;

	/**
	 * Keyed by id in start order, so dispatchDestroy ends the children in the order they were
	 * started.
	 */
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	/**
	 * Null until a child starts, and null again once that child is destroyed. While set it is
	 * always a key of children, which getCurrentActivity relies on when it looks the id up without
	 * a null check.
	 */
	private String currentId;

	private Activity parent() {
		return ReflectionHelpers.getField(real, "mParent");
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = children.get(id);
		if (c == null) {
			Class<? extends Activity> cls;
			try {
				// The intent must name an explicit component. Its class is loaded by name and must
				// be an Activity subclass, and a class that can't be found ends the call with a
				// RuntimeException.
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			c = Robolectric.buildActivity(cls, intent);
			Activity child = c.get();
			Shadows.shadowOf(child).setParent(parent());
			c.create();
			// The field is written again after create, the step where the activity is attached, so
			// the child's own mParent holds the parent from here on.
			ReflectionHelpers.setField(Activity.class, child, "mParent", parent());
			// Null to postCreate because a child always starts with no saved state.
			c.start().postCreate(null).resume();
			children.put(id, c);
		}
		currentId = id;
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : children.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = children.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	/**
	 * No child state is saved, so a bundle the parent saves never carries anything for its
	 * children.
	 */
	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
	}

	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		// The catch lets the remaining children still be destroyed when one of them throws.
		for (ActivityController<? extends Activity> c : children.values()) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a child that already ended
			}
		}
		children.clear();
		currentId = null;
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		ActivityController<? extends Activity> c = children.remove(id);
		if (c == null) return null;
		// The window is taken before destroy so it can still be handed back to the caller.
		Window w = c.get().getWindow();
		c.pause().stop().destroy();
		if (id.equals(currentId)) currentId = null;
		return w;
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}
}
