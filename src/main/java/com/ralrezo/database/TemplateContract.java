package com.ralrezo.database;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class TemplateContract {

    private TemplateContract() {
        // Throws so that even a reflective call to the constructor fails.
        throw new UnsupportedOperationException("Class is prevented from instantiation");
    }

    interface TemplateColumns {
        String ID = "_id";
        String NUMBERS = "numbers";
        String NAME = "name";
        String TEXT = "text";
        String CLICK_ONES = "click_ones";
        String ORDER_NUMBER = "order_number";
        String IS_ARCHIVE = "is_archive";
        String IS_HIDE = "is_hide";
        String WIDGET = "widget";
    }

    interface SyncColumns {
        String UPDATED = "updated";
    }

    public static class Columns implements TemplateColumns, BaseColumns {
        public static final long STATE_WAIT = 0;
        public static final long STATE_STARTED = 1;
        public static final long STATE_FINISHED_OK = 2;
        public static final long STATE_FINISHED_FAIL = 3;

        public static final String CONTENT_AUTHORITY = "com.ralrezo";
        public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.ralrezo.template";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ralrezo.template";
        static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
        /**
         * Expands to "order_number ASC" and is used as the ORDER BY clause for the list queries.
         */
        public static final String DEFAULT_SORT = ORDER_NUMBER + " ASC";
        private static final String PATH_TEMPLATES = "templates";
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TEMPLATES).build();

        public static Uri buildTemplateUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static Uri buildTemplatesUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static String getTemplateId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        private Columns() {
            throw new UnsupportedOperationException("Class is prevented from instantiation");
        }
    }

}
