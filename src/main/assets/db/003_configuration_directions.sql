CREATE TABLE configuration_directions (configuration_id INTEGER, name TEXT, value TEXT, "order" INTEGER);
