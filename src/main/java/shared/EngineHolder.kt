package shared

import io.flutter.embedding.engine.FlutterEngine

// Keeps the engine that MainActivity configured, for the services, and the one channel name that both sides use.
object EngineHolder {
    private const val CHANNEL_NAME = "host.teamco.baique_meet_flutter/channel"
    private lateinit var engine: FlutterEngine

    fun setEngine(engine: FlutterEngine) {
        this.engine = engine
    }

    fun getEngine(): FlutterEngine = engine

    fun getChannelName(): String = CHANNEL_NAME
}
