package standin;

/** The stand-in server's services for this area of the app (see StandInServer). */
class AssistantServices {

	AssistantServices(StandInServer server) {
	}
}
