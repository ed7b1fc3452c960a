/*
 * Passes each query, insert, update and delete straight to the templates table of one
 * TemplateOpenHelper, which onCreate creates. The URI is read only by getType and by insert's
 * result. Rows are chosen only by the caller's selection and projection.
 */
package com.ralrezo.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves content://com.ralrezo/templates over TemplateOpenHelper's templates table.
 */
public class TemplateProvider extends ContentProvider {

    private TemplateOpenHelper openHelper;

    @Override
    public boolean onCreate() {
        openHelper = new TemplateOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // An id in a templates/<id> URI is not applied here; only the caller's selection narrows
        // the rows.
        return openHelper.getReadableDatabase().query(TemplateOpenHelper.Tables.TEMPLATES, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // templates/<id> names one template, templates the whole table.
        return uri.getPathSegments().size() > 1 ? TemplateContract.Columns.CONTENT_ITEM_TYPE
                : TemplateContract.Columns.CONTENT_DIR_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = openHelper.getWritableDatabase().insert(TemplateOpenHelper.Tables.TEMPLATES, null, values);
        // SQLiteDatabase.insert returns -1 on failure, and that value is built into the returned
        // URI unchanged.
        return TemplateContract.Columns.buildTemplateUri(id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the return value is the number of rows removed.
        return openHelper.getWritableDatabase().delete(TemplateOpenHelper.Tables.TEMPLATES, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return openHelper.getWritableDatabase().update(TemplateOpenHelper.Tables.TEMPLATES, values, selection,
                selectionArgs);
    }
}
