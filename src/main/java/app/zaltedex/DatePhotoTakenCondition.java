/*
 * Date condition on the DatePhotoTaken column, written to XML as type "DatePhotoTaken" and shown
 * with the date-taken labels; everything else comes from DateCondition.
 */
package app.zaltedex;

import com.evsario.photo.R;

public class DatePhotoTakenCondition extends DateCondition {
   public DatePhotoTakenCondition()

   {
      super();
   }

   @Override
   DateCondition newInstance() {
      // DateCondition.copy calls this, so a copied condition is still a photo-taken condition.
      return new DatePhotoTakenCondition();
   }

   @Override
   ZalteDexOptions.SmartField getFilterType() {
      return ZalteDexOptions.SmartField.DatePhotoTaken;
   }

   @Override
   String getTypeName() {
      return "DatePhotoTaken";
   }

   @Override
   String getColumn() {
      // The column shares its name with the XML type name, and DateCondition.toSql compares it
      // with epoch milliseconds.
      return "DatePhotoTaken";
   }

   @Override
   int getOnResId() {
      return R.string.zalteDexManager_dateTakenOn;
   }

   @Override
   int getAfterResId() {
      return R.string.zalteDexManager_dateTakenAfter;
   }

   @Override
   int getBeforeResId() {
      return R.string.zalteDexManager_dateTakenBefore;
   }

   @Override
   int getInTheLastResId() {
      return R.string.zalteDexManager_dateTakenInTheLast;
   }
}
