package app.zaltedex;

/**
 * One entry of an operator list in ZalteDexOptions: the label a spinner shows and the numeric
 * code a condition stores.
 */
public class OperatorItem {
   public String name;
   public int code;

   public OperatorItem(String name, int code) {
      this.name = name;
      this.code = code;
   }

   @Override
   public String toString() {
      return name;
   }
}
