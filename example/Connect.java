import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

/**
 * The host program's part: loads the driver class it is given, connects, and prints the database user.
 * Usage: java -cp "target/classes:target/dependency/*" example/Connect.java <driver class> <url> <user> <password>
 */
public class Connect {
	public static void main(String[] args) throws Exception {
		Class.forName(args[0]);
		try (Connection connection = DriverManager.getConnection(args[1], args[2], args[3]);
				ResultSet result = connection.createStatement().executeQuery("select user from dual")) {
			result.next();
			System.out.println(result.getString(1));
		}
	}
}
