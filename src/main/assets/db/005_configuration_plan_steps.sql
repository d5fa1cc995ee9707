CREATE TABLE configuration_plan_steps (configuration_id INTEGER, configuration_plan_id INTEGER, name TEXT, value TEXT, "order" INTEGER);
