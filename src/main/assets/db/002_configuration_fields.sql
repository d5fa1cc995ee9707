CREATE TABLE configuration_fields (configuration_id INTEGER, name TEXT, requires_water INTEGER);
