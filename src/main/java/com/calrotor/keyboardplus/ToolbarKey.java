/*
 * Holds one toolbar key's group, description, label, code, text and icon name. The constructor
 * fills every field except hasIcon, which starts true and changes only through hasIcon(boolean).
 */
package com.calrotor.keyboardplus;

public class ToolbarKey {
	private String mKeyGroup;
	private String mKeyDescription;
	private String mLabel;
	private int mCode;
	private boolean hasIcon = true;
	private String mText;
	private String mIcon;

	ToolbarKey(String keyGroup, String keyDescription, String keyLabel, int keyCode, String keyText, String keyIcon) {
		mKeyGroup = keyGroup;
		mKeyDescription = keyDescription;
		mLabel = keyLabel;
		mCode = keyCode;
		mText = keyText;
		mIcon = keyIcon;
	}

	public boolean hasIcon() {
		return hasIcon;
	}

	/**
	 * This overload sets the flag that the no-argument hasIcon returns.
	 */
	public void hasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	/**
	 * The text has no setter, so it keeps the value given to the constructor.
	 */
	public String getText() {
		return mText;
	}

	public String getKeyGroup() {
		return mKeyGroup;
	}

	public void setKeyGroup(String mKeyGroup) {
		this.mKeyGroup = mKeyGroup;
	}

	public String getKeyDescription() {
		return mKeyDescription;
	}

	public void setKeyDescription(String mKeyDescription) {
		this.mKeyDescription = mKeyDescription;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int mCode) {
		this.mCode = mCode;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String mIcon) {
		this.mIcon = mIcon;
	}
}
