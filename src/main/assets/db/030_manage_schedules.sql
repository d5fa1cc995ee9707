CREATE TABLE manage_schedules (equipment_id INTEGER, day_id INTEGER, plan_id INTEGER, planName TEXT, startTime TEXT, adjustment INTEGER, disabled INTEGER);
