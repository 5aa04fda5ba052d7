package com.dalvirel.demosot.utility;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.orm.SugarDb;

/**
 * Utility class for database migrations
 */
public class DatabaseMigrationUtil {

    /**
     * Manually adds the TEXT_INPUT column to the SURVEY table if it doesn't exist.
     * This is a workaround for SchemaGenerator not adding new columns to existing tables.
     */
    public static void addTextInputColumnIfNotExists(SugarDb db) {
        try {
            SQLiteDatabase sqLiteDatabase = db.getDB();

            // Check if the column exists using PRAGMA
            Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info('SURVEY')", null);
            boolean columnExists = false;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // The comparison ignores case, so a column created with different letter case
                    // still counts as present.
                    if ("TEXT_INPUT".equalsIgnoreCase(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
                cursor.close();
            }

            // Column doesn't exist, add it
            if (!columnExists) {
                // SQLite fills the new column with NULL in every existing row. If the table itself
                // is missing, this statement fails and the catch absorbs it.
                sqLiteDatabase.execSQL("ALTER TABLE SURVEY ADD COLUMN TEXT_INPUT TEXT");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Manually adds the SURVEY column to the SURVEY_QUESTIONS table if it doesn't exist.
     * This is a workaround for SchemaGenerator not adding new columns to existing tables.
     */
    public static void addSurveyColumnToSurveyQuestionsIfNotExists(SugarDb db) {
        try {
            SQLiteDatabase sqLiteDatabase = db.getDB();

            // Check if the column exists using PRAGMA
            Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info('SURVEY_QUESTIONS')", null);
            boolean columnExists = false;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if ("SURVEY".equalsIgnoreCase(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
                cursor.close();
            }

            // Column doesn't exist, add it
            if (!columnExists) {
                // The column is typed INTEGER, and question rows that already exist get NULL in
                // it.
                sqLiteDatabase.execSQL("ALTER TABLE SURVEY_QUESTIONS ADD COLUMN SURVEY INTEGER");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Log the column names of the SURVEY_QUESTIONS table for debugging
     */
    public static void logSurveyQuestionsTableColumns(SugarDb db) {
        try {
            SQLiteDatabase sqLiteDatabase = db.getDB();
            // Only reads the schema; nothing in the database is changed.
            Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info('SURVEY_QUESTIONS')", null);

            if (cursor != null) {
                StringBuilder columns = new StringBuilder("SURVEY_QUESTIONS columns: ");
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // Every name is followed by a comma and a space, including the last. With no
                    // rows, only the prefix is logged.
                    columns.append(columnName).append(", ");
                }
                cursor.close();
                Log.d("DB_SCHEMA", columns.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Manually adds the COUNTRY_CODE column to the DEVICE_INFO table if it doesn't exist.
     * This is a workaround for SchemaGenerator not adding new columns to existing tables.
     */
    public static void addCountryCodeColumnIfNotExists(SugarDb db) {
        try {
            SQLiteDatabase sqLiteDatabase = db.getDB();

            // Check if the column exists using PRAGMA
            Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA table_info('DEVICE_INFO')", null);
            boolean columnExists = false;

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if ("COUNTRY_CODE".equalsIgnoreCase(columnName)) {
                        columnExists = true;
                        break;
                    }
                }
                cursor.close();
            }

            // Column doesn't exist, add it
            if (!columnExists) {
                // Adds COUNTRY_CODE as TEXT; rows already in DEVICE_INFO get NULL.
                sqLiteDatabase.execSQL("ALTER TABLE DEVICE_INFO ADD COLUMN COUNTRY_CODE TEXT");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
