package com.IxdeMex.login;

/**
 * One row of a My Folder listing: a folder (from 1211) or a file (from 1175). The flag is "N" for
 * the user's own file, "Y" for paid partner content and "X" for a file that cannot be downloaded.
 */
public class FileEntry {
	private final String id;
	private final String name;
	private final String size;
	private final String date;
	private final String flag;
	private final String contentType;
	private final String price;
	private final boolean folder;
	private final String path;
	private boolean checked = false;

	public FileEntry(String id, String name, String size, String date, String flag,
			String contentType, String price, boolean folder, String path) {
		this.id = id;
		this.name = name;
		this.size = size;
		this.date = date;
		this.flag = flag;
		this.contentType = contentType;
		this.price = price;
		this.folder = folder;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The size in bytes, as a decimal string; "" for a folder. */
	public String getSize() {
		return size;
	}

	public String getDate() {
		return date;
	}

	public String getFlag() {
		return flag;
	}

	public String getPrice() {
		return price;
	}

	public String getPath() {
		return path;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void toggleChecked() {
		checked = !checked;
	}

	/** Called for the only folder of the root. A folder is never ticked, so its check stays as it is. */
	public void select() {
	}
}
