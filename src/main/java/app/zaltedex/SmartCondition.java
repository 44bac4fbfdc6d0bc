/*
 * Contract for one smart-album condition: each subclass reports its field, copies itself, renders
 * a SQL clause and an XML fragment, and gives a display string.
 */
package app.zaltedex;

public abstract class SmartCondition {
   public SmartCondition() {
   }

   public abstract ZalteDexOptions.SmartField getType();

   public abstract SmartCondition copy();

   public abstract String toSql();

   public abstract void appendXml(StringBuilder sb);

   @Override
   public abstract String toString();

   /**
    * Splits the value on commas, doubles each single quote, and joins one LIKE test per part with
    * "or". For example, "a,b" on field Name gives "(Name like '%a%' or Name like '%b%')". A value
    * made only of commas splits into no parts and yields the empty string.
    */
   String buildLikeClause(String value, String field) {
      var strArray = value.split(",");
      if (strArray.length == 0) {
         return "";
      }

      String whereSql = "(";
      int ii = 0;
      for (var str : strArray) {
         str = str.replace("'", "''");

         var like = field + " like '%" + str + "%'";
         if (ii != 0) {
            whereSql += " or " + like;
         } else
            whereSql += like;

         ii++;
      }
      whereSql += ")";

      return whereSql;
   }
}
