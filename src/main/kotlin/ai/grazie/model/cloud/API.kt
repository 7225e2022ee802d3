package ai.grazie.model.cloud

/** An endpoint of the cloud server, found at [path] under the versioned root. */
interface API {
    /**
     * No leading slash: url() puts "/" before it, so "correct" gives ".../service/v3/correct".
     */
    val path: String
}

enum class AuthType { Service, User }

/**
 * V3 is the only version; SuspendableCloudClient uses the first one it is given.
 */
enum class AuthVersion { V3 }
