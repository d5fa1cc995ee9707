CREATE TABLE configuration_plan_fields (configuration_id INTEGER, configuration_plan_id INTEGER, name TEXT);
