/*
 * Date condition on the LastModifiedDate column, written to XML as type "DateModified" and shown
 * with the date-modified labels; the filtering, XML and display logic all come from DateCondition.
 */
package app.zaltedex;

import com.evsario.photo.R;

public class DateModifiedCondition extends DateCondition {
   public DateModifiedCondition()

   {
      super();
   }

   @Override
   ZalteDexOptions.SmartField getFilterType() {
      return ZalteDexOptions.SmartField.DateModified;
   }

   @Override
   String getTypeName() {
      return "DateModified";
   }

   @Override
   DateCondition newInstance() {
      // Lets DateCondition.copy produce this subclass rather than the base type.
      return new DateModifiedCondition();
   }

   @Override
   String getColumn() {
      // This column name is put directly into the SQL built by DateCondition.toSql.
      return "LastModifiedDate";
   }

   @Override
   int getOnResId() {
      return R.string.zalteDexManager_dateModifiedOn;
   }

   @Override
   int getAfterResId() {
      return R.string.zalteDexManager_dateModifiedAfter;
   }

   @Override
   int getBeforeResId() {
      return R.string.zalteDexManager_dateModifiedBefore;
   }

   @Override
   int getInTheLastResId() {
      return R.string.zalteDexManager_dateModifiedInTheLast;
   }
}
