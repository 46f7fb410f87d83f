/*
 * Turns view and adapter-view events into calls on a handler object: one instance can serve as
 * click, long-click, item-click and item-long-click listener. Each callback looks up, by
 * reflection, a method named by BaseActivity.Methods and declared directly on the handler's class,
 * then invokes it with the event's arguments. Lookup or invocation failures are printed and
 * swallowed, and a null handler is skipped, so the callback then yields null or false.
 */
package com.android.jacoustic.view;

import android.view.View;
import android.widget.AdapterView;

import com.android.jacoustic.BaseActivity;

import java.lang.reflect.Method;

public class EventListener implements View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * getDeclaredMethod ignores inherited methods and no setAccessible call is made, so a handler
	 * method declared only in a superclass, or one not accessible from here, ends in a caught
	 * exception.
	 */
	private Object mHandler;

	public EventListener(Object handler) {
		this.mHandler = handler;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return invokeItemLongClickMethod(mHandler, parent, view, position, id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		invokeItemClickMethod(mHandler, parent, view, position, id);
	}

	@Override
	public boolean onLongClick(View v) {
		return invokeLongClickMethod(mHandler, v);
	}

	@Override
	public void onClick(View v) {
		invokeClickMethod(mHandler, v);
	}

	/**
	 * params must match the looked-up signature, here a single View.
	 */
	private static Object invokeClickMethod(Object handler, Object... params) {
		Object invoke = null;
		try {
			if (handler != null) {
				Method m = handler.getClass().getDeclaredMethod(
						BaseActivity.Methods.Click.getMethodName(), View.class);
				// A missing method comes as NoSuchMethodException from getDeclaredMethod and lands
				// in the catch below.
				if (m != null) {
					invoke = m.invoke(handler, params);
				} else {
					throw new RuntimeException("no such method:"
							+ BaseActivity.Methods.Click.getMethodName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invoke;
	}

	private static boolean invokeLongClickMethod(Object handler,
			Object... params) {
		boolean invoke = false;
		try {
			if (handler != null) {
				Method m = handler.getClass().getDeclaredMethod(
						BaseActivity.Methods.LongClick.getMethodName(), View.class);
				if (m != null) {
					Object result = m.invoke(handler, params);
					if (result != null) {
						// The result is parsed from its text: "true" in any case gives true,
						// anything else gives false, and a void method's null result leaves false,
						// so the long click is not consumed.
						invoke = Boolean.valueOf(result.toString());
					}
				} else {
					throw new RuntimeException("no such method:"
							+ BaseActivity.Methods.LongClick.getMethodName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invoke;
	}

	private static Object invokeItemClickMethod(Object handler,
			Object... params) {
		Object invoke = null;
		try {
			if (handler != null) {
				// The parameter types must be exactly AdapterView, View, int and long; the boxed
				// position and id in params are unboxed by invoke.
				Method m = handler.getClass().getDeclaredMethod(
						BaseActivity.Methods.ItemClick.getMethodName(), AdapterView.class,
						View.class, int.class, long.class);
				if (m != null) {
					invoke = m.invoke(handler, params);
				} else {
					throw new RuntimeException("no such method:"
							+ BaseActivity.Methods.ItemClick.getMethodName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invoke;
	}

	private static boolean invokeItemLongClickMethod(Object handler,
			Object... params) {
		boolean invoke = false;
		try {
			if (handler != null) {
				// Same signature as item click, but the method's result decides whether the long
				// click is consumed, as parsed below.
				Method m = handler.getClass().getDeclaredMethod(
						BaseActivity.Methods.ItemLongClick.getMethodName(),
						AdapterView.class, View.class, int.class, long.class);
				if (m != null) {
					Object result = m.invoke(handler, params);
					if (result != null) {
						invoke = Boolean.valueOf(result.toString());
					}
				} else {
					throw new RuntimeException("no such method:"
							+ BaseActivity.Methods.ItemLongClick.getMethodName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invoke;
	}

}
