/*
 * A content provider that serves bundled assets: openAssetFile takes the URI's last path segment
 * as an asset name and returns the AssetManager's file descriptor for it, without consulting the
 * mode argument. Query, type, insert, delete and update return null or zero, so no rows are
 * exposed or changed.
 */
package com.dalvirel.demosot.utility;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class TestProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return false;
    }

    // Serves the asset named by the last path segment of the URI.
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final AssetManager assets = getContext().getAssets();
        final String name = uri.getLastPathSegment();
        // A URI with no path segments has no last segment, so the caller gets
        // FileNotFoundException instead of a null asset name.
        if (name == null) {
            throw new FileNotFoundException();
        }

        try {
            // openFd works only on assets stored uncompressed; any IOException, including a
            // missing or compressed asset, is rethrown as the FileNotFoundException this method
            // declares, carrying the name.
            return assets.openFd(name);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FileNotFoundException(name);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
