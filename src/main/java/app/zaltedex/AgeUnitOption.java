package app.zaltedex;

/**
 * One entry of ZalteDexOptions.ageUnits (years, months, days) for "in the last": the label a
 * spinner shows and the code DateCondition.inTheLastType stores.
 */
public class AgeUnitOption {
   public String name;
   public int code;

   public AgeUnitOption(String name, int code) {
      this.name = name;
      this.code = code;
   }

   @Override
   public String toString() {
      return name;
   }
}
