/*
 * Immutable holder for the fields of a group-creation answer. Only created, message and
 * carrierSupported have getters, while amount, serviceNr and groupId can be read only through
 * toString, which lists all six.
 */
package se.mitarix.sms.service;

/**
 * The service's answer to a group creation, as Service.createGroup reads it.
 */
public class CreateGroupResponse {

	private final boolean created;
	private final String message;
	private final int amount;
	private final boolean carrierSupported;
	private final String serviceNr;
	private final String groupId;

	public CreateGroupResponse(boolean created, String message, int amount, boolean carrierSupported, String serviceNr, String groupId) {
		this.created = created;
		this.message = message;
		this.amount = amount;
		this.carrierSupported = carrierSupported;
		this.serviceNr = serviceNr;
		this.groupId = groupId;
	}

	public boolean isCreated() {
		return created;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCarrierSupported() {
		return carrierSupported;
	}

	@Override
	public String toString() {
		// A null message, serviceNr or groupId prints as the word null rather than failing.
		return "CreateGroupResponse[created=" + created + ", message=" + message + ", amount=" + amount
				+ ", carrierSupported=" + carrierSupported + ", serviceNr=" + serviceNr + ", groupId=" + groupId + "]";
	}
}
