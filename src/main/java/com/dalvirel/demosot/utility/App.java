/*
 * Starts the Sugar ORM when the application is created, builds any missing tables, then adds
 * columns that newer model fields need in databases created earlier.
 */
package com.dalvirel.demosot.utility;

import com.orm.SchemaGenerator;
import com.orm.SugarApp;
import com.orm.SugarContext;
import com.orm.SugarDb;

public class App extends SugarApp {

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(getApplicationContext());

        SchemaGenerator schemaGenerator = new SchemaGenerator(this);
        SugarDb db = new SugarDb(this);
        // Runs before the migrations below so that fresh installs already have the tables those
        // migrations alter.
        schemaGenerator.createDatabase(db.getDB());

        // Add columns if missing (for existing database)
        DatabaseMigrationUtil.addTextInputColumnIfNotExists(db);
        DatabaseMigrationUtil.addCountryCodeColumnIfNotExists(db);
        DatabaseMigrationUtil.addSurveyColumnToSurveyQuestionsIfNotExists(db);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }
}
