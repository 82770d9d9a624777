/*
 * Binds one Gson with default settings, so every injection point of the injector shares that
 * instance.
 */
package private_.com.amazonaws.services.datapipeline.guice;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;

/**
 * Binds the one Gson the program reads and writes its state files with.
 */
public class GsonModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(Gson.class).toInstance(new Gson());
	}
}
