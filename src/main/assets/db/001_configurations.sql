CREATE TABLE configurations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, display_voltage INTEGER, display_temperature INTEGER);
