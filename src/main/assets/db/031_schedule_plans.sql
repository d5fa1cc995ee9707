CREATE TABLE schedule_plans (equipment_id INTEGER, plan_id INTEGER, name TEXT, adjustMax INTEGER, adjustDuration INTEGER);
