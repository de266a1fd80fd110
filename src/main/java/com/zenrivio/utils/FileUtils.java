package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Utility class to handle files and asset files.
 */
public final class FileUtils {

	private static final String TAG = "FileUtils";
	private File m_file;

	/**
	 * Instantiates a new file utils.
	 * 
	 * @param path
	 *            the path
	 */
	public FileUtils(String path) {
		m_file = new File(path);
	}

	/**
	 * Copy file.
	 * 
	 * @param fileToCopy
	 *            the source file
	 * @param newCopy
	 *            the copy file
	 */
	public static void copyFile(String fileToCopy, String newCopy) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			File _TargetFilePath = new File(fileToCopy);
			if (_TargetFilePath.exists()) {
				in = new FileInputStream(fileToCopy);
				File _SrcFilePath = new File(newCopy);
				if (_SrcFilePath.exists()) {
					// An existing destination is deleted before writing. If the source does not
					// exist, nothing happens and the destination is left as it was. An error is
					// swallowed, but the partial copy is deleted, so no destination is left.
					_SrcFilePath.delete();
				}
				out = new FileOutputStream(newCopy);
				byte[] buffer = new byte[128];
				int length;
				// copy the file content in bytes
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}
		} catch (Throwable e) {
			if (out != null) {
				new File(newCopy).delete();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates the dir, including all missing parent directories.
	 * 
	 * @param path
	 *            the path
	 * @return true, if the directory already existed
	 */
	public static boolean createDir(String path) {
		boolean _bIsCreated = false;
		File _file = new File(path);
		if (!_file.exists()) {
			int index = 0;
			// Each prefix up to a '/' is created in turn, then the full path. For example, "x/y/z"
			// creates "x", then "x/y", then "x/y/z". Only '/' is treated as a separator here.
			index = path.indexOf('/', index);
			while (index != -1) {
				String _path = path.substring(0, index);
				doCreateDir(_path);
				index++;
				index = path.indexOf('/', index);
			}
			doCreateDir(path);
		} else {
			_bIsCreated = true;
		}
		// True only when the path already existed. A freshly created directory still returns
		// false, and a failed mkdir is not reported.
		return _bIsCreated;
	}

	/**
	 * Creates a new directory.
	 * 
	 * @param path
	 *            the path
	 */
	private static void doCreateDir(String path) {
		File _file = new File(path);
		if (!_file.exists()) {
			try {
				_file.mkdir();
			} catch (SecurityException e) {
			}
		}
	}

	/**
	 * Dump asset file.
	 * 
	 * @param context
	 *            the context
	 * @param dirPath
	 *            the output directory path
	 * @param filename
	 *            the filename
	 * @param assetFile
	 *            the asset file
	 */
	public static void dumpAssetFile(Context context, String dirPath,
			String filename, String assetFile) {
		InputStream in = null;
		try {
			in = (context.getResources().getAssets()).open(assetFile);
			FileUtils.dumpFile(dirPath, filename, in);
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Dump an <i>InputStream</i> to a file.
	 * 
	 * @param dirPath
	 *            Output directory path
	 * @param filename
	 *            Output filename
	 * @param in
	 *            Input stream
	 */
	public static void dumpFile(String dirPath, String filename, InputStream in) {
		FileOutputStream out = null;
		try {
			// Parents are created first, and the output file is overwritten. The input stream is
			// not closed here; whoever opened it closes it. Errors are swallowed and can leave a
			// partial file.
			createDir(dirPath);

			out = new FileOutputStream(dirPath + File.separator + filename);
			byte[] buffer = new byte[128];
			int length;

			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
		} catch (Throwable e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Dump raw file.
	 * 
	 * @param context
	 *            the context
	 * @param dirPath
	 *            the output directory path
	 * @param filename
	 *            the filename
	 * @param rawFile
	 *            the raw file
	 */
	public static void dumpRawFile(Context context, String dirPath,
			String filename, int rawFile) {
		InputStream in = null;
		try {
			in = (context.getResources()).openRawResource(rawFile);
			dumpFile(dirPath, filename, in);
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Empty dir.
	 * 
	 * @param path
	 *            the path
	 */
	public final static void emptyDir(File path) {
		// Recurses before deleting, since File.delete only removes empty directories. The
		// directory passed in is kept; only its contents go.
		if (path.isDirectory()) {
			for (File c : path.listFiles()) {
				if (c.isDirectory())
					emptyDir(c);
				c.delete();
			}
		}
	}

	/**
	 * Last index of file separator.
	 * 
	 * @param fname
	 *            the fname
	 * @return the int
	 */
	private final static int lastIndexOfFileSeparator(String fname) {
		int s1 = fname.lastIndexOf('/');
		int s2 = fname.lastIndexOf('\\');
		return s1 > s2 ? s1 : s2;
	}

	/**
	 * Resolves a path of a zip entry below the destination directory.
	 * 
	 * @param destPath
	 *            the destination path, ending with a file separator
	 * @param entryPath
	 *            the path of the entry inside the zip
	 * @return the file of the entry inside the destination directory
	 * @throws IOException
	 *             if the entry resolves to a location outside the destination
	 *             directory
	 */
	private static File resolveEntry(String destPath, String entryPath)
			throws IOException {
		String basePath = new File(destPath).getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/outside" from passing the prefix
		// test for base "/data/out".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		File target = new File(destPath + entryPath);
		// Both sides are canonical, so ".." segments and symlinks are resolved before the prefix
		// test. With base "/data/out/", an entry "../x" resolves to "/data/x" and is rejected.
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Zip entry is outside of the target directory: "
					+ entryPath);
		}
		return target;
	}

	/**
	 * Removes the path.
	 * 
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	public static boolean removePath(String path) {
		boolean bRemove = true;
		FileUtils file = new FileUtils(path);
		try {
			// A path that does not exist counts as removed and returns true.
			if (file.exists()) {
				bRemove = file.delete();
			}
		} catch (SecurityException e) {
		}

		return bRemove;
	}

	/**
	 * Unzip.
	 * 
	 * @param zip
	 *            the zip
	 * @param destinationPath
	 *            the destination path
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@SuppressWarnings("unchecked")
	public final static void unzip(ZipFile zip, String destinationPath)
			throws IOException {
		// Make sure the directory path ends with the proper path separator
		String destPath = destinationPath;
		// Without the separator, "out" + "a.txt" would give "outa.txt" beside the directory
		// instead of inside it.
		if (!destPath.endsWith(File.separator))
			destPath += File.separator;

		byte[] buf = new byte[1024];
		Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) zip.entries();
		// Iterating the contents of the zip file
		while (e.hasMoreElements()) {
			ZipEntry zipEnt = e.nextElement();
			String zpath = zipEnt.getName();
			// Getting the index of the last file separator
			int i = lastIndexOfFileSeparator(zpath);

			// If a file name exists
			if ((i + 1) != zpath.length()) {
				File target = resolveEntry(destPath, zpath);
				File dirs = null;
				if (-1 != i) {
					// The parent directory goes through the same containment check as the file. An
					// escaping entry therefore throws before anything is created or written for
					// it, while entries already extracted stay on disk.
					dirs = resolveEntry(destPath, zpath.substring(0, i));
				}
				InputStream in = zip.getInputStream(zipEnt);
				// Extracting the contents in a new file
				if (null != dirs) {
					dirs.mkdirs();
				}
				FileOutputStream fout;
				try {
					fout = new FileOutputStream(target);
				} catch (IOException ex) {
					in.close();
					throw ex;
				}
				try {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Extracting: " + destPath + zpath);
					}

					int c;
					while ((c = in.read(buf)) != -1)
						fout.write(buf, 0, c);
				} finally {
					try {
						fout.close();
					} catch (Exception ex) {
					}
					// The entry stream is still closed when closing the output fails, because that
					// failure is caught just above.
					in.close();
				}
			}
		}
	}

	/**
	 * Unzip.
	 * 
	 * @param zip
	 *            the zip
	 * @param destinationPath
	 *            the destination path
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public final static void unzip(ZipInputStream zip, String destinationPath)
			throws IOException {
		// Make sure the directory path ends with the proper path separator
		String destPath = destinationPath;
		if (!destPath.endsWith(File.separator))
			destPath += File.separator;

		byte[] buf = new byte[1024];
		ZipEntry zipEnt;
		// Iterating the contents of the zip file
		while ((zipEnt = zip.getNextEntry()) != null) {
			String zpath = zipEnt.getName();
			// Getting the index of the last file separator
			int i = lastIndexOfFileSeparator(zpath);

			// If a file name exists
			if ((i + 1) != zpath.length()) {
				File target = resolveEntry(destPath, zpath);
				// Extracting the contents in a new file
				if (-1 != i) {
					File dirs = resolveEntry(destPath, zpath.substring(0, i));
					dirs.mkdirs();
				}
				FileOutputStream fout = new FileOutputStream(target);
				try {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "Extracting: " + destPath + zpath);
					}

					int c;
					// ZipInputStream.read returns -1 at the end of the current entry, not of the
					// archive, and getNextEntry moves on. The stream is not closed here; the
					// caller owns it.
					while ((c = zip.read(buf)) != -1)
						fout.write(buf, 0, c);
				} finally {
					fout.close();
				}
			}
		}
	}

	/**
	 * Checks if is readble.
	 * 
	 * @return true, if the file is readable
	 */
	public boolean canRead() {
		return m_file.canRead();
	}

	/**
	 * Create a new file.
	 * 
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public boolean createNewFile() {
		try {
			return m_file.createNewFile();
		} catch (IOException e) {
			// sneakyThrow lets the checked IOException escape a method that does not declare it. T
			// is bound to RuntimeException, so the compiler accepts the call. The outer throw is
			// never reached and only satisfies the compiler's return check.
			throw FileUtils.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Removes the file specified in the path.
	 * 
	 * @return true, if successful
	 */
	public boolean delete() {
		return m_file.delete();
	}

	/**
	 * Verifies whether the file in the specified path exists or no.
	 * 
	 * @return true, if the file specified exists.
	 */
	public boolean exists() {
		return m_file.exists();
	}

	/**
	 * Gets the name of the file.
	 * 
	 * @return the name
	 */
	public String getName() {
		return m_file.getName();
	}

	/**
	 * Gets the file path.
	 * 
	 * @return the path
	 */
	public String getPath() {
		return m_file.getPath();
	}

	/**
	 * Checks if is directory.
	 * 
	 * @return true, if the path specified is a directory
	 */
	public boolean isDirectory() {
		return m_file.isDirectory();
	}

	/**
	 * Checks if is file.
	 * 
	 * @return true, if the path specified is a file
	 */
	public boolean isFile() {
		return m_file.isFile();
	}

	/**
	 * Returns an array of strings naming the files and directories in the
	 * directory denoted by the file object m_file.
	 * 
	 * @return the list of files in the directory
	 */
	public String[] list() {
		return m_file.list();
	}

	/**
	 * Creates a directory.
	 * 
	 * @return true, if the directory was successfully created
	 */
	public boolean mkdir() {
		return m_file.mkdir();
	}

	/**
	 * Renames the file to the new value.
	 * 
	 * @param newPath
	 *            the new path
	 * @return true, if successfully renamed
	 */
	public boolean renameTo(FileUtils newPath) {
		return m_file.renameTo(newPath.m_file);
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original exception object is thrown unchanged.
		throw (T) thrown;
	}
}
