CREATE TABLE IF NOT EXISTS customer (
  customer_id INT PRIMARY KEY,
  name VARCHAR(50),
  code VARCHAR(20),
  created TIMESTAMP
);
CREATE TABLE IF NOT EXISTS orders (
  order_id INT PRIMARY KEY,
  customer_id INT REFERENCES customer(customer_id),
  amount DECIMAL(10,2),
  note VARCHAR(100)
);
