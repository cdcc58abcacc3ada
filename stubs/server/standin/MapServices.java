package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Account;

/**
 * The stand-in server's services for maps, taxi rides and payment (see StandInServer), and a
 * stand-in for the outside geocoding web service, which can't be reached here. Places come
 * from places.txt and from what users map with map_user_location; bill codes from invoices.txt.
 * Rides, cards, access codes and paid invoices are kept per account. Payments are declined unless
 * a test approves them for the account with approvePayments.
 */
public class MapServices {

	static class Place {
		String kind, name, address, description = "", building = "", departments = "", picture = "";
		double lat, lng;

		String firstPart() {
			return address.split(",")[0].trim().toLowerCase(Locale.ROOT);
		}
	}

	static class Ride {
		int id, polls;
		String service, pickup, destination, driverMessage = "";
		double plat, plng, dlat, dlng;
	}

	static final String APPROVED = "payments_approved";

	final StandInServer server;
	final List<Place> places = new ArrayList<>();
	final List<String[]> invoices = new ArrayList<>();
	final Map<String, Ride> rides = new ConcurrentHashMap<>();
	/** Per account: the stored card fields, and the invoices it has paid. */
	final Map<Integer, Map<String, String>> cards = new ConcurrentHashMap<>();
	final Map<Integer, List<String>> paid = new ConcurrentHashMap<>();

	/** The invoices the account has paid (none yet: an empty list). */
	List<String> paidBy(StandInServer.Account account) {
		return paid.getOrDefault(account.id, new ArrayList<>());
	}

	/** The billing stand-in pays an account's payments only after this call. */
	public static void approvePayments(Account account) {
		account.data.put(APPROVED, "1");
	}

	MapServices(StandInServer server) {
		this.server = server;
		for (String[] p : data("places.txt")) {
			Place place = new Place();
			place.kind = p[0];
			place.name = p[1];
			place.lat = Double.parseDouble(p[2]);
			place.lng = Double.parseDouble(p[3]);
			place.address = p[4];
			places.add(place);
		}
		invoices.addAll(data("invoices.txt"));
		server.services.put("geocode", this::geocode);
		server.services.put("find_location", this::findLocation);
		server.services.put("map_user_location", this::mapUserLocation);
		server.services.put("order_taxi", this::orderTaxi);
		server.services.put("get_track_item_location", this::trackRide);
		server.services.put("get_arghon_pay_invoice", this::getInvoice);
		server.services.put("makepayment", this::makePayment);
		server.services.put("get_cc_data", this::getCard);
		server.services.put("update_cc_data", this::updateCard);
		server.services.put("get_temp_business_access_code", this::businessCode);
		server.services.put("get_nearby_campuses", this::nearbyCampuses);
	}

	static List<String[]> data(String file) {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(MapServices.class.getResourceAsStream(file), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null;) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					rows.add(line.split("\\|"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in data " + file, e);
		}
		return rows;
	}

	/** The known place whose name or street matches the text's first comma part. */
	synchronized Place find(String text, boolean prefix) {
		String q = text.split(",")[0].trim().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) {
			return null;
		}
		for (Place p : places) {
			String name = p.name.toLowerCase(Locale.ROOT);
			if (name.equals(q) || p.firstPart().equals(q) || (prefix && (name.startsWith(q) || p.firstPart().startsWith(q)))) {
				return p;
			}
		}
		return null;
	}

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static String money(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	/** Answers as the outside geocoding web service does (its XML), from the places known here. */
	String geocode(StandInServer.Call call) {
		Place p = find(call.get("address"), false);
		if (p == null) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>OK</status><result><type>" + StandInServer.esc(p.kind)
				+ "</type>" + StandInServer.el("formatted_address", p.address) + "<geometry><location>" + StandInServer.el("lat", p.lat)
				+ StandInServer.el("lng", p.lng) + "</location></geometry></result></GeocodeResponse>";
	}

	String findLocation(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Place p = find(call.get("partial_address"), true);
		if (p == null) {
			return StandInServer.reply("errorcode", "1", "errormessage", "No place found for " + call.get("partial_address"));
		}
		return StandInServer.reply("errorcode", "0", "address", p.address, "latitude", p.lat, "longitude", p.lng);
	}

	String mapUserLocation(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Place p = new Place();
		p.kind = "mapped";
		p.name = call.get("locationname").trim();
		p.lat = num(call.get("latitude"));
		p.lng = num(call.get("longitude"));
		if (p.name.isEmpty() || Double.isNaN(p.lat) || Double.isNaN(p.lng)) {
			return StandInServer.reply("errorcode", "1", "errormessage", "The location needs a name and a position.");
		}
		// street;city;state;postal;country becomes "street, city, state postal, country"
		String[] a = (call.get("address") + ";;;;").split(";");
		p.address = a[0] + ", " + a[1] + ", " + (a[2] + " " + a[3]).trim() + ", " + a[4];
		p.description = call.get("description");
		p.building = call.get("buildingcordinates");
		p.departments = call.get("buildingdepartments");
		int id = server.newId();
		if (call.file != null) {
			p.picture = "location" + id + "-" + call.fileName;
			server.media.put(p.picture, call.file);
		}
		synchronized (this) {
			places.add(0, p);
		}
		return StandInServer.reply("errorcode", "0", "errormessage", "Saved", "locationid", id);
	}

	String orderTaxi(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Ride r = new Ride();
		r.plat = num(call.get("pickup_latitude"));
		r.plng = num(call.get("pickup_longitude"));
		r.dlat = num(call.get("destination_latitude"));
		r.dlng = num(call.get("destination_longitude"));
		if (Double.isNaN(r.plat + r.plng + r.dlat + r.dlng)) {
			return StandInServer.reply("errorcode", "1", "errormessage", "Please give the pickup and the drop-off address.");
		}
		r.service = call.get("service_type");
		int wait = (int) num(call.get("waitminutes"));
		// Black cars come from further away: one is free only after 20 minutes.
		if ("limousine".equals(r.service) && !(wait >= 20)) {
			return StandInServer.reply("errorcode", "2", "available_minutes", "20", "errormessage",
					"No black car is free within " + call.get("waitminutes") + " minutes. One can pick you up in 20 minutes. Order it?");
		}
		r.id = server.newId();
		r.pickup = call.get("pickup_address");
		r.destination = call.get("destination_address");
		rides.put(call.account.id + "/" + r.id, r);
		double km = km(r.plat, r.plng, r.dlat, r.dlng);
		return StandInServer.reply("errorcode", "0", "callback", "track ride " + r.id, "errormessage", "Ride " + r.id + ": <b>your " + r.service
				+ " is on its way.</b><br/>To " + r.destination + ", " + money(km) + " km, about $" + fare(km) + ".");
	}

	static String fare(double km) {
		return money(3.5 + 1.75 * km);
	}

	/**
	 * Each status poll moves the driver on: to the pickup, at the pickup, half-way to the
	 * destination, then the ride ends and asks for payment until its invoice is paid.
	 */
	String trackRide(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Ride r = rides.get(call.account.id + "/" + call.get("trackeditemid"));
		if (r == null) {
			return StandInServer.reply("errorcode", "-20002", "errormessage", "This ride was cancelled.");
		}
		String message = call.get("message");
		String reply = "";
		synchronized (r) {
			if (message.isEmpty() || message.endsWith(" status")) {
				r.polls++;
				reply = r.driverMessage;
				r.driverMessage = "";
			} else if (!message.endsWith(" acknowledgement")) {
				r.driverMessage = "OK, I got your message: " + message;
			}
		}
		String invoice = "RIDE" + r.id;
		if (r.polls >= 4) {
			if (paidBy(call.account).contains(invoice)) {
				return StandInServer.reply("errorcode", "-20001", "errormessage", "Your ride has ended.");
			}
			String fare = fare(km(r.plat, r.plng, r.dlat, r.dlng));
			return StandInServer.reply("errorcode", "-20003", "errormessage", "Please pay your ride.", "payment_info",
					invoiceXml(call.account, invoice, "600", "City Taxi", fare, "0", "0", "USD", "Taxi ride " + r.id, "0", "1", "15")
							+ StandInServer.el("edit_rating", "1") + StandInServer.el("enable_cash_payment", "1"));
		}
		String[] status = { "received", "to_pickup", "at_pickup", "to_destination" };
		double lat = r.polls <= 1 ? r.plat + 0.006 : (r.polls == 2 ? r.plat : (r.plat + r.dlat) / 2);
		double lng = r.polls <= 1 ? r.plng + 0.006 : (r.polls == 2 ? r.plng : (r.plng + r.dlng) / 2);
		String route = "#2255DD;" + r.plat + "," + r.plng + ";" + lat + "," + lng + ";" + r.dlat + "," + r.dlng;
		return StandInServer.reply("errorcode", "0", "trackactive", "1", "status", status[r.polls], "latitude", lat, "longitude", lng,
				"trackingfrequency", "1", "arrival_minutes", r.polls <= 1 ? "2" : "0", "messages", reply, "description", "Taxi " + r.id,
				"driver_name", "Sam Driver", "driver_phone", "555-0142", "vehiclenumber", "TX " + (r.id % 1000),
				"acknowledge_arrival", r.polls == 2 ? "1" : "", "routepoints", r.polls >= 3 ? route : "");
	}

	String invoiceXml(Account payer, String id, String businessid, String business, String amount, String tax, String toll,
			String currency, String purpose, String editAmount, String editTip, String tipPercent) {
		double total = num(amount) + num(tax) + num(toll);
		return StandInServer.el("answer", "Pay <b>" + business + "</b>: " + purpose) + StandInServer.el("amount", amount)
				+ StandInServer.el("tax", tax) + StandInServer.el("toll", toll) + StandInServer.el("total", money(total))
				+ StandInServer.el("tip_percent", tipPercent) + StandInServer.el("edit_amount", editAmount) + StandInServer.el("edit_tip", editTip)
				+ StandInServer.el("currency_code", currency) + StandInServer.el("paidby", payer.id) + StandInServer.el("businessid", businessid)
				+ StandInServer.el("transactionid", server.newId()) + StandInServer.el("invoiceid", id) + StandInServer.el("purpose", purpose)
				+ StandInServer.el("callback_success", "payment done " + id);
	}

	String[] invoice(String code) {
		for (String[] i : invoices) {
			if (i[0].equalsIgnoreCase(code.trim())) {
				return i;
			}
		}
		return null;
	}

	String getInvoice(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		String[] i = invoice(call.get("public_id"));
		if (i == null) {
			return StandInServer.reply("errorcode", "1", "search_response", "1", "errormessage", "Unknown bill code");
		}
		return StandInServer.reply("errorcode", "0", "search_response", "0", "response",
				invoiceXml(call.account, i[0], i[1], i[2], i[3], i[4], i[5], i[6], i[7], i[8], i[9], i[10]));
	}

	String makePayment(StandInServer.Call call) {
		Account a = call.account;
		if (a == null) {
			return StandInServer.notLoggedIn();
		}
		String id = call.get("invoiceid");
		if (invoice(id) == null && !rides.containsKey(a.id + "/" + id.replace("RIDE", ""))) {
			return StandInServer.reply("errorcode", "-164", "errormessage", "Unknown invoice");
		}
		List<String> done = paid.computeIfAbsent(a.id, k -> new ArrayList<>());
		if (done.contains(id)) {
			return StandInServer.reply("errorcode", "3", "errormessage", "This bill is already paid.");
		}
		if (!(num(call.get("amount")) > 0)) {
			return StandInServer.reply("errorcode", "-161", "errormessage", "Invalid amount");
		}
		Map<String, String> card = cards.get(a.id);
		if ("creditcard".equals(call.get("payment_method"))) {
			if (card == null) {
				return StandInServer.reply("errorcode", "-158", "errormessage", "No card on file");
			}
			if (!card.get("pin").equals(call.get("pin"))) {
				return StandInServer.reply("errorcode", "-159", "errormessage", "Wrong PIN");
			}
		}
		if (!"1".equals(a.data.get(APPROVED))) {
			return StandInServer.reply("errorcode", "-162", "errormessage", "The payment was declined.");
		}
		done.add(id);
		return StandInServer.reply("errorcode", "0", "errormessage", "Paid " + call.get("total"), "receiptid", server.newId());
	}

	static final String[] CARD = { "cardtype", "cardnumber", "expiration", "ccv", "nameoncard", "street", "city", "state", "zip", "pin" };

	String getCard(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Map<String, String> card = cards.get(call.account.id);
		if (card == null) {
			return StandInServer.reply("errorcode", "1", "errormessage", "No card on file");
		}
		String number = card.get("cardnumber");
		return StandInServer.reply("errorcode", "0", "cardtype", card.get("cardtype"), "cardnumber",
				"************" + number.substring(number.length() - 4), "expiration", card.get("expiration"), "nameoncard",
				card.get("nameoncard"), "street", card.get("street"), "city", card.get("city"), "state", card.get("state"), "zip", card.get("zip"));
	}

	String updateCard(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		Map<String, String> card = new ConcurrentHashMap<>();
		for (String f : CARD) {
			card.put(f, call.get(f).trim());
		}
		String error = !card.get("cardnumber").matches("[0-9]{13,19}") ? "-160"
				: !card.get("expiration").matches("(0[1-9]|1[0-2])/[0-9]{2}") ? "-165"
						: !card.get("ccv").matches("[0-9]{3,4}") ? "-166"
								: card.get("nameoncard").isEmpty() ? "-168" : card.get("pin").isEmpty() ? "-159" : "0";
		if (!"0".equals(error)) {
			return StandInServer.reply("errorcode", error, "errormessage", "The card was not saved.");
		}
		cards.put(call.account.id, card);
		return StandInServer.reply("errorcode", "0", "errormessage", "Saved");
	}

	/** Each request replaces the account's code with a new one, valid once for ten minutes. */
	String businessCode(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		String code = String.format(Locale.ROOT, "%06d", (server.newId() * 7919L + System.nanoTime()) % 1000000);
		call.account.data.put("business_access_code", code + ";" + (System.currentTimeMillis() + 600000));
		return StandInServer.reply("accesscode", code, "instruction",
				"Give this code to the business within 10 minutes. It can be used once and shares your profile with that business.");
	}

	String nearbyCampuses(StandInServer.Call call) {
		if (call.account == null) {
			return StandInServer.notLoggedIn();
		}
		double lat = num(call.get("latitude")), lng = num(call.get("longitude"));
		StringBuilder list = new StringBuilder();
		for (Place p : places) {
			double km = km(lat, lng, p.lat, p.lng);
			if ("campus".equals(p.kind) && km <= 50) {
				list.append("<campus>" + StandInServer.el("name", p.name) + StandInServer.el("address", p.address) + StandInServer.el("latitude", p.lat)
						+ StandInServer.el("longitude", p.lng) + StandInServer.el("distance", money(km)) + "</campus>");
			}
		}
		return StandInServer.reply("errorcode", "0", "campuses", list.length() == 0 ? "" : list.toString());
	}
}
