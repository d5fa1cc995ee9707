CREATE TABLE configuration_plans (identifier INTEGER, configuration_id INTEGER, name TEXT, icon_path TEXT);
