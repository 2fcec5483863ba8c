package com.zenriza.ui.custom.out.common.properties;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host: the base of the host's unbounded (list) property controls. Only its add
 * and delete icons are used; they are blank 16x16 placeholders.
 */
public abstract class AbstractUnboundedControl
{
	public static Image addIcon = new Image(Display.getDefault(), 16, 16);

	public static Image delIcon = new Image(Display.getDefault(), 16, 16);
}
