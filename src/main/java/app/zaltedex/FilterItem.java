/*
 * Entry in a list of smart-album filters that pairs a field with its display name and field type;
 * toString adds " (PRO)" unless the entry is free or PurchaseCache reports the app unlocked.
 */
package app.zaltedex;

import app.billing.PurchaseCache;

public class FilterItem {
   public ZalteDexOptions.SmartField type;
   public String name;
   public ZalteDexOptions.FieldType condition;
   public boolean free;

   public FilterItem(ZalteDexOptions.SmartField type, String name, ZalteDexOptions.FieldType condition, boolean free) {
      this.type = type;
      this.name = name;
      this.condition = condition;
      this.free = free;
   }

   @Override
   public String toString() {
      if (PurchaseCache.isUnlocked() || free) {
         return name;
      } else {
         return name + " (PRO)";
      }
   }
}
