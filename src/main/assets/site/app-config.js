// Read by the page and by LocalOrigin.readConfig(): a local Supabase serves the TMDB edge function.
window.APP_CONFIG = {
  supabaseUrl: "http://127.0.0.1:54321",
  supabaseKey: "local-anon-key",
  tmdbFunction: true
};
