CREATE TABLE equipment_equipment_groups (equipment_group_id INTEGER, equipment_id INTEGER);
