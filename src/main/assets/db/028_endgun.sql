CREATE TABLE endgun (_id INTEGER PRIMARY KEY AUTOINCREMENT, equipment_id INTEGER, number INTEGER, name TEXT, runTable TEXT, status TEXT, numberOfTables INTEGER);
