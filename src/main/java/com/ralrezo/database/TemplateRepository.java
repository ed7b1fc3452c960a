/*
 * Static helpers that read and write Template objects through the ContentResolver at
 * TemplateContract.Columns.CONTENT_URI. Writes go through getContentValue, which flattens a
 * Template into column values and stores its booleans as "true"/"false" strings. Reads go through
 * getTemplateValue, which rebuilds a Template from the cursor's current row and parses those
 * strings back. The list queries filter on the string flags, sort by order_number, and return null
 * rather than an empty list when nothing matches.
 */
package com.ralrezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ralrezo.model.Template;

import java.util.ArrayList;

public class TemplateRepository {

    public static void putNewTemplateToDB(Context context, Template tv) {
        ContentValues content = getContentValue(tv);
        context.getContentResolver().insert(TemplateContract.Columns.CONTENT_URI, content);
    }


    public static void updateTemplateInDb(Context context, Template tv) {
        ContentValues content = getContentValue(tv);
        // The row is selected by the Template's own id, so the object must come from an earlier
        // read. Every column set in getContentValue is overwritten.
        String whereId = String.valueOf(tv.getId());
        context.getContentResolver().update(TemplateContract.Columns.CONTENT_URI,
                content, "_id='" + whereId +"'", null);

    }

    private static ContentValues getContentValue(Template tv) {
        ContentValues content = new ContentValues();

        content.put(TemplateContract.Columns.NAME, tv.getName());
        // Whatever getNumbers returns is stored by its toString() text, and getTemplateValue hands
        // that raw string back to setNumbers.
        content.put(TemplateContract.Columns.NUMBERS, tv.getNumbers().toString());
        content.put(TemplateContract.Columns.TEXT, tv.getText());
        content.put(TemplateContract.Columns.CLICK_ONES, tv.getClickOnce());
        // Booleans become the strings "true" or "false", which are exactly the values the list
        // selections compare against.
        content.put(TemplateContract.Columns.WIDGET, String.valueOf(tv.needsWidget()));
        content.put(TemplateContract.Columns.ORDER_NUMBER, tv.getOrderNumber());
        content.put(TemplateContract.Columns.IS_ARCHIVE, String.valueOf(tv.isArchive()));
        content.put(TemplateContract.Columns.IS_HIDE, String.valueOf(tv.isHide()));

        return content;
    }


    /**
     * Fetches every row with all columns only to count them.
     */
    public static int getDbEntriesCount (Context context) {
        Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI, null, null,
                null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static ArrayList<Template> getActiveTemplatesList(Context context) {
        Template tmp;
        ArrayList<Template>  templatesList = new ArrayList<>();
                Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI,
                null, "is_archive='false'", null,
                TemplateContract.Columns.DEFAULT_SORT);
        int count = cursor.getCount();
        // The do-while loop reads the row before advancing, so moveToFirst must come first. An
        // empty result turns the list into null, so callers must check for null, not for isEmpty.
        if (count != 0) {
            cursor.moveToFirst();
            do {
                tmp = getTemplateValue(cursor);
                templatesList.add(tmp);
            } while (cursor.moveToNext());
        } else {
            templatesList = null;
        }
        cursor.close();
        return templatesList;
    }

    public static ArrayList<Template> getArchivingTemplatesList(Context context) {
        Template tmp;
        ArrayList<Template> templatesList = new ArrayList<>();
        // Returns only archived templates, with the same null-on-empty rule as the active list.
        Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI,
                null, "is_archive='true'", null,
                TemplateContract.Columns.DEFAULT_SORT);
        int count = cursor.getCount();
        if (count != 0) {
            cursor.moveToFirst();
            do {
                tmp = getTemplateValue(cursor);
                templatesList.add(tmp);
            } while (cursor.moveToNext());
        } else {
            templatesList = null;
        }
        cursor.close();
        return templatesList;
    }

    public static ArrayList<Template> getWidgetTemplatesList(Context context) {
        Template tmp;
        ArrayList<Template> templatesList = new ArrayList<>();
        // Matches only templates that want a widget and are not archived.
        Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI,
                null, "widget='true' and is_archive='false'", null,
                TemplateContract.Columns.DEFAULT_SORT);
        int count = cursor.getCount();
        if (count != 0) {
            cursor.moveToFirst();
            do {
                tmp = getTemplateValue(cursor);
                templatesList.add(tmp);
            } while (cursor.moveToNext());
        } else {
            templatesList = null;
        }
        cursor.close();
        return templatesList;
    }

    public static void deleteTemplateFromDb (Context context, int templateId) {
        context.getContentResolver().delete(TemplateContract.Columns.CONTENT_URI,
        "_id='" + templateId +"'", null);
    }

    /**
     * Reads the row the cursor currently points at and never moves the cursor.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so the callers
     * query with a null projection. Boolean.parseBoolean yields false for null or for any text
     * other than "true", ignoring case.
     */
    private static Template getTemplateValue(Cursor cursor) {
        Template tv = new Template();
        tv.setId(cursor.getInt(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.ID)));
        boolean isArchive = Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.IS_ARCHIVE)));
        tv.setArchive(isArchive);
        tv.setClickOnce(cursor.getInt(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.CLICK_ONES)));
        boolean isHide = Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.IS_HIDE)));
        tv.setHide(isHide);
        tv.setName(cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.NAME)));
        String nameNumbersPair = cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.NUMBERS));
        tv.setNumbers(nameNumbersPair);
        boolean isNeedWidget = Boolean.parseBoolean(cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.WIDGET)));
        tv.setNeedsWidget(isNeedWidget);
        tv.setOrderNumber(cursor.getInt(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.ORDER_NUMBER)));
        tv.setText(cursor.getString(cursor
                .getColumnIndexOrThrow(TemplateContract.Columns.TEXT)));

        return tv;
    }

    // Returns the lowest unused order number, or one past the current maximum
    public static int getOrderValue(Context context) {
        int maxValue;
        int freeOrderNumber = 1;
        // The aggregate is aliased as order_number so the same column lookup used for normal rows
        // works on the MAX result.
        String[] colls = {"MAX(" + TemplateContract.Columns.ORDER_NUMBER + ") AS " + TemplateContract.Columns.ORDER_NUMBER };
        Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI,
                colls, null, null, null);
        if (cursor.moveToFirst()) {
            maxValue = cursor.getInt(cursor.getColumnIndexOrThrow(TemplateContract.Columns.ORDER_NUMBER));
            cursor.close();
        } else {
            return freeOrderNumber;
        }
        cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI,
                null, null, null, null);
        // On an empty table this yields no row and the method returns 1.
        if (cursor.moveToFirst()) {
            int[] arrayOfValue = new int[cursor.getCount()];
            int i = 0;
            do {
                arrayOfValue[i++] = cursor.getInt(cursor.getColumnIndexOrThrow(TemplateContract.Columns.ORDER_NUMBER));
            } while (cursor.moveToNext());
            cursor.close();
            // Finds the first value from 1 up to max−1 that no row uses. With orders {1,2,4}, max
            // is 4: 1 and 2 are found and 3 is missing, so 3 is returned. The scan is quadratic in
            // the row count.
            for (int n = 1; n< maxValue; n++) {
                boolean isExist = false;
                for (int j = 0; j< arrayOfValue.length; j ++) {
                    if (arrayOfValue[j] == n) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    freeOrderNumber = n;
                    return freeOrderNumber;
                }
            }
            // No gap below the maximum, so with {1,2,3} the result is 4.
            freeOrderNumber = maxValue +1;
            return freeOrderNumber;
        }
        cursor.close();
        return freeOrderNumber;
    }

    public static Template getTemplateById(Context context, int id) {
        // Stays null when no row has that _id; otherwise the first matching row is converted.
        Template tv = null;
        Cursor cursor = context.getContentResolver().query(TemplateContract.Columns.CONTENT_URI, null,
                "_id='" + String.valueOf(id) +"'", null,
                null);
        int count = cursor.getCount();
        if (count != 0) {
            cursor.moveToFirst();
            tv = getTemplateValue(cursor);
        }
        cursor.close();
        return tv;
    }
}
