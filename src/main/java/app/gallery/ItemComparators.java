/*
 * Provides the sort orders for CommonListAdapterItem lists as Comparator classes that cast their
 * arguments and delegate to shared static helpers. Most of the orders first apply compareByFlags,
 * so pinned, then favorite, then starred entries lead. The name orders also group entries with
 * mediaId 0 apart, compare names naturally through compareNames or compareFileNames, and break
 * ties with the shared collator. Name comparison depends on the global
 * AppGlobals.nameSortingEnabled and naturalOrderFailed switches; the first natural-order failure
 * sets naturalOrderFailed for good.
 */
package app.gallery;

import image.NaturalOrder;
import app.image.FolderIndex;

import com.evsario.photo.AppGlobals;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public abstract class ItemComparators
{
  /**
   * Shared by all name comparisons. The folder comparators change its strength, and the change
   * stays in place for every later user.
   */
  static Collator collator = Collator.getInstance(Locale.getDefault());

  static public class DefaultComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      return compareDefault(item1, item2);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class ReverseDefaultComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      // Negates the whole default order, so flagged entries move to the end as well.
      return -compareDefault(item1, item2);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class FolderNameDescComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      // Entries with mediaId 0 come before all others in this descending order and after them in
      // the ascending one.
      if (item1.mediaId == 0 && item2.mediaId != 0)
      {
        return -1;
      }
      if (item2.mediaId == 0 && item1.mediaId != 0)
      {
        return 1;
      }

      int result = compareNames(item1.folderPath, item2.folderPath);
      if (result != 0)
      {
        // The natural comparison is negated for descending order; on a tie, the collator compares
        // with the arguments swapped to the same effect.
        return -result;
      }

      // Primary strength ignores case and accent differences in the tie-break, and the setting
      // persists on the shared collator.
      collator.setStrength(Collator.PRIMARY);
      return collator.compare(item2.folderPath, item1.folderPath);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class FolderNameAscComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      if (item1.mediaId == 0 && item2.mediaId != 0)
      {
        return 1;
      }
      if (item2.mediaId == 0 && item1.mediaId != 0)
      {
        return -1;
      }

      int result = compareNames(item1.folderPath, item2.folderPath);
      if (result != 0)
      {
        return result;
      }

      collator.setStrength(Collator.PRIMARY);
      return collator.compare(item1.folderPath, item2.folderPath);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class DateDescComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      // Reversed so the newest comes first, while flagged entries still lead because the flag
      // result is returned without negation.
      return -item1.dateModified.compareTo(item2.dateModified);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class DateAscComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      return item1.dateModified.compareTo(item2.dateModified);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class SizeDescComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      // Orders by the sum of the two ranks. Example: ranks 3 and 4 give 7 and ranks 2 and 2 give
      // 4, so this returns -3 and the first item sorts ahead.
      int item1Width = item1.rankPrimary + item1.rankSecondary;
      int item2Width = item2.rankPrimary + item2.rankSecondary;
      int value = item1Width - item2Width;
      return -value;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class SizeAscComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      int item1Width = item1.rankPrimary + item1.rankSecondary;
      int item2Width = item2.rankPrimary + item2.rankSecondary;
      return item1Width - item2Width;
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class FileNameDescComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      if (item1.mediaId == 0 && item2.mediaId != 0)
      {
        return -1;
      }
      if (item2.mediaId == 0 && item1.mediaId != 0)
      {
        return 1;
      }

      // Here the flags are checked only after the mediaId grouping, so the grouping wins over
      // pinning.
      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      result = compareFileNames(item1, item2);
      if (result != 0)
      {
        return -result;
      }

      // No strength is set here, so the collator uses whatever strength it was last given.
      return collator.compare(item2.fileName, item1.fileName);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  static public class FileNameAscComparator implements Comparator
  {
    public int compareItems(CommonListAdapterItem item1, CommonListAdapterItem item2)
    {
      if (item1.mediaId == 0 && item2.mediaId != 0)
      {
        return 1;
      }
      if (item2.mediaId == 0 && item1.mediaId != 0)
      {
        return -1;
      }

      int result = compareByFlags(item1, item2);
      if (result != 0)
      {
        return result;
      }

      result = compareFileNames(item1, item2);
      if (result != 0)
      {
        return result;
      }

      return collator.compare(item1.fileName, item2.fileName);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
      return compareItems((CommonListAdapterItem)o1, (CommonListAdapterItem)o2);
    }
  }

  public static int compareDefault(CommonListAdapterItem image1, CommonListAdapterItem image2)
  {
    int result = compareByFlags(image1, image2);
    if (result != 0)
    {
      return result;
    }

    // FolderIndex positions decide the order. getCustomOrderKey throws for a non-virtual entry
    // with no folder path.
    int index1 = FolderIndex.indexOf(image1.getCustomOrderKey());
    int index2 = FolderIndex.indexOf(image2.getCustomOrderKey());
    // Entries found in the index come first, by index; entries absent from it follow, sorted by
    // folder path with case ignored.
    if (index1 == -1 && index2 != -1)
    {
      return 1;
    }
    if (index1 != -1 && index2 == -1)
    {
      return -1;
    }

    if (index1 == -1 && index2 == -1)
    {
      String s1 = image1.folderPath;
      String s2 = image2.folderPath;
      return s1.compareToIgnoreCase(s2);
    }
    // When both are indexed, the smaller index comes first; for example, 2 against 5 gives -3.
    return index1 - index2;
  }

  public static int compareByFlags(CommonListAdapterItem image1, CommonListAdapterItem image2)
  {
    // Each flag is consulted only when the previous ones tie. Example: a favorite entry against a
    // pinned one returns 1, which puts the pinned one first.
    if (image1.pinned && !image2.pinned)
    {
      return -1;
    }
    if (image2.pinned && !image1.pinned)
    {
      return 1;
    }
    if (image1.favorite && !image2.favorite)
    {
      return -1;
    }
    if (image2.favorite && !image1.favorite)
    {
      return 1;
    }
    if (image1.starred && !image2.starred)
    {
      return -1;
    }
    if (image2.starred && !image1.starred)
    {
      return 1;
    }
    return 0;
  }

  public static int compareNames(String name1, String name2)
  {
    int result = 0;
    // With name sorting off this returns 0, which leaves the order to each comparator's collator
    // tie-break.
    if (AppGlobals.nameSortingEnabled)
    {
      try
      {
        if (!AppGlobals.naturalOrderFailed)
        {
          result = NaturalOrder.compare(name1, name2, false, collator);
        }
        else
        {
          result = compareNumericPrefix(name1, name2);
        }
      }
      catch (Exception ex)
      {
        // natural ordering failed once, use numeric prefix comparison from now on
        AppGlobals.naturalOrderFailed = true;
      }
    }
    return result;
  }

  public static int compareFileNames(CommonListAdapterItem item1, CommonListAdapterItem item2)
  {
    int result = 0;
    if (AppGlobals.nameSortingEnabled)
    {
      try
      {
        if (!AppGlobals.naturalOrderFailed)
        {
          result = NaturalOrder.compare(item1.fileName, item2.fileName, false, collator);
        }
        else
        {
          result = compareNumericPrefix(item1.fileName, item2.fileName);
        }
      }
      catch (Exception ex)
      {
        // Same switch as in compareNames; the comparison that failed returns 0.
        AppGlobals.naturalOrderFailed = true;
      }
    }
    return result;
  }

  // if both strings start with numbers, then numerical part is used for comparison.
  // if neither string starts with a number, 0 is returned.
  // if only one is starting with number, it is returned ahead of other
  public static int compareNumericPrefix(String name1, String name2)
  {
    int result = 0;
    // With name sorting off, every pair ties at 0.
    if (AppGlobals.nameSortingEnabled)
    {
      int i, numLen1 = 0, numLen2 = 0;

      // Counts leading ASCII digits only; any other character, including a sign or a decimal
      // point, ends the prefix.
      for (i = 0; i < name1.length(); i++)
      {
        char ch = name1.charAt(i);
        if (ch >= '0' && ch <= '9')
        {
          numLen1++;
        }
        else
        {
          break;
        }
      }
      for (i = 0; i < name2.length(); i++)
      {
        char ch = name2.charAt(i);
        if (ch >= '0' && ch <= '9')
        {
          numLen2++;
        }
        else
        {
          break;
        }
      }

      if (numLen1 == 0 && numLen2 == 0)
      {
        result = 0;
      }
      else
      {
        if (numLen1 != 0 && numLen2 == 0)
        {
          return -1;
        }
        if (numLen1 == 0 && numLen2 != 0)
        {
          return 1;
        }
        try
        {
          // Parsed as double so that long digit runs do not overflow. Example: 10a against 9b
          // compares 10 with 9 and returns 1, while 007x against 7y tie at 0.
          double d1 = Double.parseDouble(name1.substring(0, numLen1));
          double d2 = Double.parseDouble(name2.substring(0, numLen2));
          if (d1 != d2)
          {
            return d1 > d2 ? 1 : -1;
          }

          result = 0;
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }

    return result;
  }
}
