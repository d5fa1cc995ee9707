CREATE TABLE notification_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, settings_id INTEGER, name TEXT, label TEXT, val INTEGER);
