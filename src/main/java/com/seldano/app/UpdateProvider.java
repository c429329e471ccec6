/*
 * Serves the verified update that Updates.download writes to the cache, verified-update.apk, to
 * the package installer as content://com.seldano.business.updates/verified-update.apk. It serves
 * that one file, read-only, to callers granted read permission on that URI.
 */
package com.seldano.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  private static final String APK = "verified-update.apk";

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    return ("/" + APK).equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!("/" + APK).equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), APK), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
