package files;

public abstract class FileNames {
    public static boolean isValidName(String name)
    {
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
