/*
 * An update policy that Gson reads from the server's config file and writes back for the local
 * copy. The field names match the JSON keys exactly, and toString gives the same JSON.
 */
package com.tallara.update;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 升级策略：服务器的配置文件，也缓存在本地
 */
public class UpdateBean implements Serializable {

	/**
	 * Fixed so that a serialized copy stays readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	private int code;
	private int update;
	private int vercode;
	private String apk_url;
	private String file_md5;
	private String dialog_url;
	private int show_days;
	private int show_count;
	/**
	 * Not set by the server's data; the app sets it after download, and UpdateDialog installs from
	 * this path.
	 */
	private String file_path;

	public int getCode() {
		return code;
	}

	public int getUpdate() {
		return update;
	}

	public int getVercode() {
		return vercode;
	}

	public String getApk_url() {
		return apk_url;
	}

	public String getFile_md5() {
		return file_md5;
	}

	public String getDialog_url() {
		return dialog_url;
	}

	public int getShow_days() {
		return show_days;
	}

	public int getShow_count() {
		return show_count;
	}

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	@Override
	public String toString() {
		// Returns the bean's JSON, the same form the local copy uses.
		return new Gson().toJson(this);
	}
}
