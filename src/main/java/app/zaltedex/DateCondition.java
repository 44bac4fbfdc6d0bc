/*
 * Base class for date filters in a smart album. Subclasses supply the column, the XML type name
 * and the string resources, and this class turns the shared operator and date fields into an XML
 * fragment, a SQL where clause and a display string. The operator chooses the rule: 6 means on a
 * given day, 7 before a date, 8 after a date, and 21 within the last N years, months or days. copy
 * goes through newInstance, so a clone keeps its subclass.
 */
package app.zaltedex;

import com.evsario.photo.AppSettings;
import com.evsario.photo.R;

import java.util.Calendar;
import java.util.Date;

public abstract class DateCondition extends SmartCondition {
   public Date dateBefore = null;
   public Date dateAfter = null;
   public Date dateOn = null;
   /**
    * 0 means years, 1 months and 2 days; the defaults mean the last 7 days.
    */
   public int inTheLastType = 2;
   public int inTheLastValue = 7;

   public int operator = 0;

   abstract ZalteDexOptions.SmartField getFilterType();

   abstract DateCondition newInstance();

   abstract String getColumn();

   abstract int getOnResId();

   abstract int getAfterResId();

   abstract int getBeforeResId();

   abstract int getInTheLastResId();

   @Override
   public DateCondition copy() {
      // The Date objects are shared with the copy, not cloned.
      var ret = newInstance();
      ret.dateBefore = dateBefore;
      ret.dateAfter = dateAfter;
      ret.dateOn = dateOn;
      ret.inTheLastType = inTheLastType;
      ret.inTheLastValue = inTheLastValue;
      ret.operator = operator;
      return ret;
   }

   @Override
   public ZalteDexOptions.SmartField getType() {
      return getFilterType();
   }

   abstract String getTypeName();

   @Override
   public void appendXml(StringBuilder sb) {
      sb.append("<condition type=\"" + getTypeName() + "\">");
      {
         // Dates are written as epoch milliseconds from getTime and left out when null; the
         // in-the-last fields are always written.
         sb.append("<operator>" + operator + "</operator>");
         if (dateOn != null) {
            var str = Long.toString(dateOn.getTime());
            sb.append("<dateOn>" + str + "</dateOn>"); // some timestamp
         }
         if (dateBefore != null) {
            var str = Long.toString(dateBefore.getTime());
            sb.append("<dateBefore>" + str + "</dateBefore>");
         }
         if (dateAfter != null) {
            var str = Long.toString(dateAfter.getTime());
            sb.append("<dateAfter>" + str + "</dateAfter>");
         }
         sb.append("<inTheLastType>" + inTheLastType + "</inTheLastType>");
         sb.append("<inTheLastValue>" + inTheLastValue + "</inTheLastValue>");
      }
      sb.append("</condition>");
   }

   @Override
   public String toSql() {
      String ret = "";

      var whereSb = new StringBuilder();
      whereSb.append("(");

      // "On" covers the half-open range from dateOn up to one calendar day later. If dateOn is
      // midnight of a day, the rows run up to, but not including, the next midnight.
      if (operator == 6) {
         var cal = Calendar.getInstance();
         if (dateOn != null) {
            cal.setTime(dateOn);
            cal.add(Calendar.DATE, 1);
            var dateAfter = cal.getTime();
            var str = getColumn() + ">=" + dateOn.getTime() + " and " + getColumn() + "<" + dateAfter.getTime();
            whereSb.append(str);
         } else {
            whereSb.append("(1==1)");
         }
      } else if ((operator == 7 && dateBefore == null) || (operator == 8 && dateAfter == null)) {
         whereSb.append("(1==1)");
      } else if (operator == 7) {
         var str = getColumn() + "<" + dateBefore.getTime();
         whereSb.append(str);
      } else if (operator == 8) { // After
         // The range starts one calendar day after dateAfter, so the given day itself is excluded.
         // With dateAfter at midnight of day D, only rows from midnight of D+1 onward match.
         var cal = Calendar.getInstance();
         cal.setTime(dateAfter);
         cal.add(Calendar.DATE, 1);
         var d = cal.getTime();
         var str = getColumn() + ">=" + d.getTime();
         whereSb.append(str);
      } else if (operator == 21) { // In the last
         var now = new Date();
         var cal = Calendar.getInstance();
         cal.setTime(now);
         // Any other inTheLastType leaves the calendar at the current time.
         switch (inTheLastType) {
            case 0: // Years
               cal.add(Calendar.YEAR, -inTheLastValue);
               break;
            case 1: // Months
               cal.add(Calendar.MONTH, -inTheLastValue);
               break;
            case 2: // Days
               cal.add(Calendar.DAY_OF_YEAR, -inTheLastValue);
               break;
         }

         String str = getColumn() + ">=" + cal.getTime().getTime();

         whereSb.append(str);
      }
      // Every clause also requires the column to differ from -1, so rows whose date is -1 never
      // match.
      whereSb.append(" and " + getColumn() + "!=-1");

      whereSb.append(")");

      if (whereSb.length() != 0)
         ret = whereSb.toString();

      return ret;
   }

   @Override
   public String toString() {
      String ret = "";

      // The date format comes from the device's settings through the app context.
      var format = android.text.format.DateFormat.getDateFormat(AppSettings.appContext);

      // On, before and after return the localized label and the formatted date; if that date is
      // null, the method falls through and returns the empty string.
      if (operator == 6) {
         if (dateOn != null) {
            return AppSettings.getResourceString(getOnResId()) + " " + format.format(dateOn);
         }
      } else if (operator == 7) {
         if (dateBefore != null) {
            return AppSettings.getResourceString(getBeforeResId()) + " " + format.format(dateBefore);
         }
      } else if (operator == 8) {
         if (dateAfter != null) {
            return AppSettings.getResourceString(getAfterResId()) + " " + format.format(dateAfter);
         }
      } else if (operator == 21) {
         ret = AppSettings.getResourceString(getInTheLastResId()) + " " + Integer.toString(inTheLastValue) + " ";

         switch (inTheLastType) {
            case 0: // Years
               ret += AppSettings.getResourceString(R.string.zalteDexManager_years);
               break;
            case 1: // Months
               ret += AppSettings.getResourceString(R.string.zalteDexManager_months);
               break;
            case 2: // Days
               ret += AppSettings.getResourceString(R.string.zalteDexManager_days);
               break;
         }
      }

      return ret;
   }
}
