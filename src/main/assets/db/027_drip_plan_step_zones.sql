CREATE TABLE drip_plan_step_zones (equipment_id INTEGER, plan_id INTEGER, step_id INTEGER, shortName TEXT, disabled INTEGER);
