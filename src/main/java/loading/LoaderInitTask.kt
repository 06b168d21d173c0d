package loading

import io.flutter.embedding.engine.loader.FlutterLoader

// The loader's start-up work, run as ScreenshotMoverTask kind 1.
class LoaderInitTask(@JvmField val loader: FlutterLoader)
