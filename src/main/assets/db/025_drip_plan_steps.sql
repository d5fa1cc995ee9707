CREATE TABLE drip_plan_steps (_id INTEGER PRIMARY KEY AUTOINCREMENT, equipment_id INTEGER, plan_id INTEGER, step_id INTEGER, name TEXT, depth TEXT, duration TEXT, isWait INTEGER);
