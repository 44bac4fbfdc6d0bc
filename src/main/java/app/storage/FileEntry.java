/*
 * A StorageEntry over a java.io.File built from the given path; queries go straight to the File,
 * while writes go through SafFileUtils when it reports that the path needs SAF access, else
 * through a plain FileOutputStream.
 */
package app.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileEntry extends StorageEntry
{
	File file = null;

	public FileEntry(String p)
	{
		file = new File(p);
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public OutputStream openOutputStream() throws FileNotFoundException
	{
		if (SafFileUtils.needsSafAccess(file.getAbsolutePath()))
			return SafFileUtils.openOutputStreamSaf(file);
		// Throws FileNotFoundException when the file can't be created or opened for writing.
		return new FileOutputStream(file);
	}
	@Override
	public long getLength()
	{
		return file.length();
	}

	@Override
	public Long getLastModified()
	{
		return file.lastModified();
	}
}
