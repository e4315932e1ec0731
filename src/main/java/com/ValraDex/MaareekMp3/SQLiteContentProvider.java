package com.ValraDex.MaareekMp3;

import android.content.ContentProvider;

/**
 * Base class for content providers that use SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
//======================================================================================================================
   // Data fields
   private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
