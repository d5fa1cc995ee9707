CREATE TABLE equipment_groups (identifier INTEGER, name TEXT);
