/*
 * Rejects a name that is empty, contains '/' or the platform separator, or is exactly "." or "..",
 * and accepts any other.
 */
package files;

public abstract class FileNames {
    public static boolean isValidName(String name)
    {
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf(java.io.File.separatorChar) >= 0)
            return false;
        switch (name)
        {
            case "/":
            case "..":
            case ".":
                return false;
            default:
                return true;
        }
    }
}
